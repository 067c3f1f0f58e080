/*
 * A request type with no fields, nesting the codes for failed loads.
 */
package com.pelvarix.ads;

/**
 * 載入廣告時使用的請求.
 */
public class PelvarixAdRequest {
  /**
   * 廣告載入失敗的原因.
   */
  public enum PelvarixErrorCode {
    INTERNAL_ERROR,
    NO_FILL,
    NETWORK_ERROR
  }
}
