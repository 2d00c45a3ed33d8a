// Stand-in for the ad service's settings, which are not rebuilt here: it only names where a
// banner would go.
package com.GalleRo.KillshotEminemSong;

public class AdConfig {
    public enum Placement {
        CONTENT
    }
}
