package com.dorvarel.dj_remix_lengkap.offline;

import android.widget.Toast;

final class Audioplayer_1590158673_cca60e707e$19 implements Runnable {
  final Audioplayer_1590158673_cca60e707e this$0;

  Audioplayer_1590158673_cca60e707e$19(Audioplayer_1590158673_cca60e707e activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
