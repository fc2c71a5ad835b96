/*
 * A Flutter plugin whose attach and detach callbacks both do nothing with the engine binding.
 */
package plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterEnginePlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
