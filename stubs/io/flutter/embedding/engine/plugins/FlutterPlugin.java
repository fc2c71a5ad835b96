// Stands in for Flutter's io.flutter.embedding.engine.plugins.FlutterPlugin (the Flutter engine's
// embedding jar, which no registry here serves): the members plugin.FlutterEnginePlugin implements.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {

  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  class FlutterPluginBinding {}
}
