     D ZERO            S              5  0
     D X               S              5  0
     C                   EVAL      X = 10 / ZERO
