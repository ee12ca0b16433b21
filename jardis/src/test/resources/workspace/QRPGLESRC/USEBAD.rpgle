     D X               S              5  0
      /COPY QILEGEN,BADCOPY
     C                   DSPLY     X
