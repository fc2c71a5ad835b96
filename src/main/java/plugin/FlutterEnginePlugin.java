package plugin;

import tn.a_2;

/**
 * Attach and detach are no-ops, so this plugin holds no engine state.
 */
public class FlutterEnginePlugin implements a_2 {
  @Override
  public void onAttachedToEngine(a_2.b_2 binding) {}

  @Override
  public void onDetachedFromEngine(a_2.b_2 binding) {}
}
