package pip.impl

import pip.PipProvider

/**
 * The shared PiP source handed to the camera SDK manager; PipProvider asks for no members.
 */
class DefaultPipProvider : PipProvider
