package com.talbezo.library.vast.vpaid;

/**
 * Holder of the web view that would run a VPAID script. VPAID media are not played: VastParser
 * only keeps a field of this type.
 */
public class VPaidWebViewHolder {
}
