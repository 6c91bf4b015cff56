/*
 * Receives fetched metadata for one AudioItem and shows it in the activity's track-info dialog in
 * place of the progress dialog. Title and description always come from the item, artist, album and
 * genre come from the TrackInfo, and the comment is always cleared. Unlike ShowTrackInfoTask,
 * prepareTrackDialog runs here after the fields are applied.
 */
package com.qualevan.liriklaguostikatancinta.donate;

 final class TrackInfoCallback implements TrackInfoListener
{

   TrackInfoCallback(Audioplayer_1605656140_9cebe12631 activity, AudioItem audioitem)
   {
      super();
      this.outer = activity;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info)
   {
      outer.removeDialog(Audioplayer_1605656140_9cebe12631.DIALOG_PROGRESS);
      outer.hideProgress();
      outer.trackTitle = item.title;
      // A null info still opens the dialog, with the three metadata fields empty rather than left
      // over from an earlier track.
      if(info != null)
      {
         outer.trackArtist = info.artist;
         outer.trackAlbum = info.album;
         outer.trackGenre = info.genre;
      } else
      {
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackGenre = "";
      }
      outer.trackComment = "";
      outer.trackDescription = item.description;
      outer.applyTrackInfo();
      outer.showTrackDialog = true;
      outer.prepareTrackDialog();
      outer.showDialog(Audioplayer_1605656140_9cebe12631.DIALOG_TRACK_INFO);
   }

   final Audioplayer_1605656140_9cebe12631 outer;
   final AudioItem item;
}
