package com.ralnenex.common.dialog.effects;

/**
 * Show animations a {@link com.ralnenex.common.dialog.BaseDialog} can name. Every dialog here
 * shows without one, so there are no values.
 */
public enum EffectsType {
}
