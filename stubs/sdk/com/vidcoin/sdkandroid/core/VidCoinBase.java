/*
 * Stand-in for the VidCoin SDK, an ad service that can't be had here: the keys of its user infos
 * and of its view informations.
 */
package com.vidcoin.sdkandroid.core;

public abstract class VidCoinBase {

    public enum VCUserInfos { VC_USER_APP_ID, VC_USER_BIRTH_YEAR, VC_USER_GENDER }

    public enum VCData { VC_DATA_STATUS_CODE, VC_DATA_REWARD }
}
