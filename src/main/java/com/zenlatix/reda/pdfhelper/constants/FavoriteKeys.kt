package com.zenlatix.reda.pdfhelper.constants

/**
 * BOOKS_KEY holds the set of favorite book paths; a book's favorite pages are stored under its
 * path followed by PAGE_INDEX.
 */
enum class FavoriteKeys(val key: String) {
    BOOKS_KEY("favorite_books"),
    PAGE_INDEX("_favorite_page_indexes")
}
