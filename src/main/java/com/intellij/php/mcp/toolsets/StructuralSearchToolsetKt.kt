package com.intellij.php.mcp.toolsets

import com.intellij.openapi.diagnostic.Logger

/**
 * Logger keyed by StructuralSearchToolset, so entries appear under that class's category.
 */
private val logger = Logger.getInstance(StructuralSearchToolset::class.java)
