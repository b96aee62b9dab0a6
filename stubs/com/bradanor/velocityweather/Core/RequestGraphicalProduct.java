/* Stand-in for the Baron weather SDK: the request of a product's images, with its forecast time. */
package com.bradanor.velocityweather.Core;

public class RequestGraphicalProduct {
    private String forecastTime;

    public String getForecastTime() {
        return forecastTime;
    }
}
