package com.ralnenex.common.view.convenientbanner.holder;

/**
 * Makes a new {@link Holder} for each banner page.
 */
public interface CBViewHolderCreator<Holder> {
    /**
     * Called for every page the banner instantiates, so each call should return a new holder.
     */
    Holder createHolder();
}
