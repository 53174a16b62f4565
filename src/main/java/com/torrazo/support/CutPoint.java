package com.torrazo.support;

class CutPoint {
    int index = 0;
    int width = 0;
    boolean spaceAfter = false;
    boolean beyondEnd = false;
}
