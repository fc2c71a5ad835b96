package app.util

// "video/4295276329921505630.mp4"
fun String.nameWithoutExtension() = substring(indexOf("/") + 1, indexOf("."))
