package com.intellij.php.mcp.toolsets

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger keyed by InspectionToolset, so entries appear under that class's category.
 */
private val logger = Logger.getInstance(InspectionToolset::class.java)
