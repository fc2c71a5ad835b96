package app.timeline

interface TimelineDataSource
