package com.albetro.RingtoneMobileLegendManiac;

import android.app.Application;

/**
 * Stand-in for the push SDK's application base class, which cannot be had here. It registers
 * for no push messages: a plain Application.
 */
public class AirBopApplication extends Application {
}
