package com.qualevan.liriklaguostikatancinta.donate;

import android.widget.Toast;

 /**
  * Closes the progress dialog and shows a long toast when track info cannot be fetched; no track dialog is
  * opened.
  */
 final class TrackInfoErrorTask
    implements Runnable
{
    TrackInfoErrorTask(Audioplayer_1605656140_9cebe12631 activity)
    {
        super();
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(Audioplayer_1605656140_9cebe12631.DIALOG_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1605656140_9cebe12631 outer;
}
