package files

import java.io.File

object FileTree {

    /**
     * One line per file or folder below dir, indented by depth, with file sizes in bytes.
     */
    fun describe(dir: File): String =
        dir.walkTopDown().joinToString("\n") { file ->
            val depth = file.toRelativeString(dir).count { it == File.separatorChar } +
                if (file == dir) 0 else 1
            "  ".repeat(depth) + file.name + if (file.isFile) " (${file.length()})" else "/"
        }

    fun clear(dir: File): Boolean = FileUtils.clearDirectory(dir)
}
