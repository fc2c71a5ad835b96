/*
 * Glide decoder that accepts every File source and returns it wrapped in a FileResource, without
 * reading it or using the requested width, height or options.
 */
package file.decoder;

import java.io.File;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

public class FileToFileDecoder implements ResourceDecoder<File, File> {
  @Override
  public boolean handles(File source, Options options) {
    return true;
  }

  @Override
  public Resource<File> decode(
      File source,
      int width,
      int height,
      Options options
  ) {
    return new FileResource(source);
  }
}
