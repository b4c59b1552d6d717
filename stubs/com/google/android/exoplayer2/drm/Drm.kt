/* Part of the ExoPlayer 2 stand-in (see Player.kt): the DRM types PlayerActivity names, for no DRM. */
package com.google.android.exoplayer2.drm

interface ExoMediaCrypto

class FrameworkMediaCrypto : ExoMediaCrypto

class DefaultDrmSessionManager<T : ExoMediaCrypto>
