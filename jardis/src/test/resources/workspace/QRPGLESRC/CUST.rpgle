     F CUSTOMER  IF   E           DISK
     C                   EVAL      CUSTNM = 'ACME'
     C                   DSPLY     CUSTNM
