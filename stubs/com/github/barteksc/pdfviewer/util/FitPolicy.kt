// Stand-in for the PDF viewer library's FitPolicy, which no registry here serves.
package com.github.barteksc.pdfviewer.util

enum class FitPolicy {
    WIDTH
}
