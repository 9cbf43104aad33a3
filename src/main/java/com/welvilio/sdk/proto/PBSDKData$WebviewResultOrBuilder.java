/*
 * Read-only accessors shared by a WebviewResult message and its builder, so callers can read
 * fields without knowing which one they hold; each optional field pairs a has check with a getter.
 */
package com.welvilio.sdk.proto;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface PBSDKData$WebviewResultOrBuilder
    extends MessageOrBuilder {

  /**
   * In protobuf generated code a getter returns the field's default when its has method is false,
   * so call has first to tell an unset field from a real zero.
   */
  boolean hasStartTimeUs();

  long getStartTimeUs();

  boolean hasEndTimeUs();

  long getEndTimeUs();

  boolean hasRequestUrl();

  String getRequestUrl();

  boolean hasWebviewName();

  String getWebviewName();

  boolean hasFirstPaintTimeUs();

  int getFirstPaintTimeUs();

  boolean hasUnloadTimeUs();

  int getUnloadTimeUs();

  boolean hasRedirectTimeUs();

  int getRedirectTimeUs();

  boolean hasCacheTimeUs();

  int getCacheTimeUs();

  boolean hasDnsTimeUs();

  int getDnsTimeUs();

  boolean hasConnectTimeUs();

  int getConnectTimeUs();

  boolean hasRequestTimeUs();

  int getRequestTimeUs();

  boolean hasResponseTimeUs();

  int getResponseTimeUs();

  boolean hasDomLoadTimeUs();

  int getDomLoadTimeUs();

  boolean hasBrowserRenderTimeUs();

  int getBrowserRenderTimeUs();

  /**
   * The list is untyped; its entries are PBSDKData.WebviewElements, indexed from zero to
   * getWebviewElementsCount minus one.
   */
  List
      getWebviewElementsList();

  PBSDKData.WebviewElements getWebviewElements(int index);

  int getWebviewElementsCount();

  List
      getWebviewElementsOrBuilderList();

  PBSDKData.WebviewElementsOrBuilder getWebviewElementsOrBuilder(
      int index);

  boolean hasResponseDataSize();

  int getResponseDataSize();

  boolean hasDeviceStateInfo();

  PBSDKData.DeviceStateInfo getDeviceStateInfo();

  PBSDKData.DeviceStateInfoOrBuilder getDeviceStateInfoOrBuilder();

  boolean hasCrashCount();

  int getCrashCount();
}
