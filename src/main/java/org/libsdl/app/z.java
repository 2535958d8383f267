/*
 * Wraps the platform light builders: b and g create empty LightState and LightsRequest builders,
 * and n adds one light with its state to a request builder.
 */
package org.libsdl.app;

import android.hardware.lights.Light;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;

public abstract class z {
    public static LightState.Builder b() {
        return new LightState.Builder();
    }

    public static LightsRequest.Builder g() {
        return new LightsRequest.Builder();
    }

    public static void n(LightsRequest.Builder builder, Light light, LightState lightState) {
        builder.addLight(light, lightState);
    }
}
