/*
 * Gives every MediaSourceEventListener callback an empty default body, so a class can implement
 * this interface and override only the media-source events it cares about. None of the defaults
 * read their arguments or keep state, so any callback left alone is simply ignored.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData
import java.io.IOException

interface DefaultVideoAdsListener : MediaSourceEventListener {
  override fun onDownstreamFormatChanged(
      windowIndex: Int,
      mediaPeriodId: MediaSource.MediaPeriodId?,
      mediaLoadData: MediaLoadData?) {
  }

  override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
      mediaLoadData: MediaLoadData?) {
  }

  override fun onReadingStarted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
  }

  override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
      loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {
  }

  override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
      loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {
  }

  override fun onMediaPeriodCreated(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
  }

  override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
      loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?) {
  }

  override fun onMediaPeriodReleased(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
  }

  /**
   * By default a load error, including its IOException, is swallowed; an implementer that must
   * react to failed loads has to override this.
   */
  override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?,
      loadEventInfo: LoadEventInfo?, mediaLoadData: MediaLoadData?, error: IOException?,
      wasCanceled: Boolean) {
  }

}
