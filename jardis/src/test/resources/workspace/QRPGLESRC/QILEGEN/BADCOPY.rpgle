     C                   DSPLY     'OK'
     C                   FOO       X
