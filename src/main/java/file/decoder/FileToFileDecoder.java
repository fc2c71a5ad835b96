package file.decoder;

import java.io.File;

import k8.i_2;
import k8.k_2;

import m8.v_2;

/**
 * Accepts every source. Width, height and options are ignored.
 */
public class FileToFileDecoder implements k_2<File, File> {
  @Override
  public boolean b(File source, i_2 options) {
    return true;
  }

  @Override
  public v_2<File> a(
      File source,
      int width,
      int height,
      i_2 options
  ) {
    return new FileDataFetcher(source);
  }
}
