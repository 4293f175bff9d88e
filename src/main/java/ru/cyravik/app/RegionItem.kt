package ru.cyravik.app

/** A region chip of the chat list: id and name as /api/v1/chat/regions gives them. */
data class RegionItem(val id: Int, val name: String)
