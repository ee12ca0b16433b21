     C                   DSPLY     'IN OTHER'
