     D COUNT           S              5  0 INZ(3)
     D NAME            S             10    INZ('JOHN')
     D ARR             S              3  0 DIM(3)
     D DS1             DS
     D  FIELD1                       10
     D DS2             DS                  QUALIFIED
     D  CODE                          4  0
      /COPY QILEGEN,COPY1
     C                   EVAL      COUNT = COUNT + 1
     C                   EVAL      ARR(2) = 7
     C                   SETON                                        50
     C                   DSPLY     NAME
     C                   CALLP     PROC1
     C                   CALL      'OTHER'
     C                   CALL      'DOPED'
     C                   RETURN
     P PROC1           B
     D INCR            S              5  0 INZ(2)
     C                   EVAL      INCR = INCR * 2
     C                   DSPLY     INCR
     P PROC1           E
