/*
 * Stand-in for the VidCoin SDK, an ad service that can't be had here: its callback.
 */
package com.vidcoin.sdkandroid.core.interfaces;

import com.vidcoin.sdkandroid.core.VidCoinBase;

import java.util.HashMap;

public interface VidCoinCallBack {
    void vidCoinCampaignsUpdate();

    void vidCoinViewWillAppear();

    void vidCoinViewDidDisappearWithViewInformation(HashMap<VidCoinBase.VCData, String> information);

    void vidCoinDidValidateView(HashMap<VidCoinBase.VCData, String> information);
}
