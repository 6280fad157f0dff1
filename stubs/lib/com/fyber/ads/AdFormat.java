// Stand-in for the Fyber offer wall SDK, which no registry serves: the ad format of a request.
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL
}
