package app.draft2

interface DraftsHelper
