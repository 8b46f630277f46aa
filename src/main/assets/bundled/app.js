var bundled = 1;
