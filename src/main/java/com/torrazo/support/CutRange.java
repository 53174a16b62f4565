package com.torrazo.support;

class CutRange {
    int start = 0;
    int end = 0;
    boolean leadingSpace = false;
    boolean trailingSpace = false;
}
