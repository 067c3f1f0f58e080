package com.pelvarix.ads;

import android.app.Activity;

public class PelvarixVideoInterstitialAd extends PelvarixInterstitialAd {
	
	/**
	 * 针对影音插播 建立此 PelvarixVideoInterstitialAd Object。
	 * PelvarixVideoInterstitialAd 提供与VpadnInterstitialAd 同样的使用方式，
	 * 差异在于 PelvarixVideoInterstitialAd 使用的是纯影音插播广告。
	 */
	public PelvarixVideoInterstitialAd(Activity activity, String bannerId, String platform) {
		super(activity, bannerId, platform);
	}

	@Override
	public void loadAd(PelvarixAdRequest request){
	      // Prepare the controller for a video ad before the regular load.
	      controller.prepareVideoAd();
		super.loadAd(request);
	}
}
