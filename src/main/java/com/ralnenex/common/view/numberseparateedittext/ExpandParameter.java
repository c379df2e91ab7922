package com.ralnenex.common.view.numberseparateedittext;

/**
 * Where {@link NumberSeparateEditText} puts its separators.
 */
public interface ExpandParameter {
    /** True to put a separator before the character at this position (counted without separators). */
    boolean matching(int position);
}
