/* Stand-in for the Baron weather SDK: a pending text request (a point query). */
package com.bradanor.velocityweather.Core;

public class RequestTextProduct {
}
