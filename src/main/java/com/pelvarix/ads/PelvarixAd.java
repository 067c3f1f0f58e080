package com.pelvarix.ads;

/**
 * 廣告物件的共同型別，PelvarixAdListener 的事件以此型別傳回廣告。
 */
public interface PelvarixAd {
}
