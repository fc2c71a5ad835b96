package storage

import app.draft2.FileProvider

class FileStorage(val fileProvider: FileProvider)
