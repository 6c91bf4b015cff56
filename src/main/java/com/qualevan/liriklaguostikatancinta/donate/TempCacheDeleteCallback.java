package com.qualevan.liriklaguostikatancinta.donate;

/**
 * Callback for deleting a temporary cache file once it has been merged; the result is not used.
 */
final class TempCacheDeleteCallback
  implements FileDeleteTask.Callback
{
  final AudioCacheService service;
  final String absolutePath;
  
  TempCacheDeleteCallback(AudioCacheService service, String absolutePath)
  {
    this.service = service;
    this.absolutePath = absolutePath;
  }
  
  @Override
  public final void onComplete(boolean deleted)
  {
    // The result of deleting the temporary cache file is ignored.
  }
}
