/* Stand-in for the Baron weather SDK: one time of a weather product. */
package com.bradanor.velocityweather.Core;

public class ProductInstance {
    public String time;
}
