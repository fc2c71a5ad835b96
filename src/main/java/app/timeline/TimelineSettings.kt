package app.timeline

interface TimelineSettings
