/*
 * Adds a device token, a network type and a latitude/longitude pair to the event fields inherited
 * from EventParams. Its builder extends the event builder and, like it, mutates and returns the
 * single instance created in newStartStreamParamsBuilder.
 */
package uk.co.ee.soldatia.models.task_params;

import com.google.gson.annotations.SerializedName;

public class StartStreamParams extends EventParams {

  @SerializedName("deviceAccessToken")
  private String mDeviceAccessToken;

  @SerializedName("network")
  private String mNetworkType;

  @SerializedName("geoLocation")
  private Position mPosition;

  public StartStreamParams() {
    super();
  }

  /**
   * Hides the parent's static newBuilder, so calls made through this class yield a
   * StartStreamParams builder, though it is typed as EventParams.Builder.
   */
  public static EventParams.Builder newBuilder() {
    return newStartStreamParamsBuilder();
  }

  public static StartStreamParamsBuilder newStartStreamParamsBuilder() {
    return (new StartStreamParams()).new StartStreamParamsBuilder();
  }

  /**
   * The inherited setters return EventParams.Builder, so chain the stream-specific setters first
   * or keep a StartStreamParamsBuilder reference.
   */
  public class StartStreamParamsBuilder extends EventParams.Builder {
    public StartStreamParamsBuilder setDeviceAccessToken(String deviceAccessToken) {
      mDeviceAccessToken = deviceAccessToken;
      return this;
    }

    public StartStreamParamsBuilder setNetworkType(String networkType) {
      mNetworkType = networkType;
      return this;
    }

    public StartStreamParamsBuilder setPosition(String latitude, String longitude) {
      mPosition = new Position(latitude, longitude);
      return this;
    }

    @Override
    public StartStreamParams build() {
      return StartStreamParams.this;
    }
  }

  /**
   * Serialized as an object with the keys lat and long; both values stay strings exactly as passed
   * in.
   */
  private class Position {

    @SerializedName("lat")
    private String latitude;

    @SerializedName("long")
    private String longitude;

    public Position(String latitude, String longitude) {
      this.latitude = latitude;
      this.longitude = longitude;
    }
  }
}
