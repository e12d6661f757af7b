// Stand-in for Unity's player class, which the game's engine supplies at run time: only the field
// that AlbumSaver reads. Whoever plays Unity's part sets currentActivity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
