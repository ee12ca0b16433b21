     C                   EVAL      FIELD1 = 'FROMCOPY'
     C                   DSPLY     FIELD1
