// Stand-in for the discretescrollview DSVOrientation: the carousel's scroll direction.
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL
}
