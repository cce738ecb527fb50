package com.intellij.php.mcp.toolsets

import com.intellij.mcpserver.annotations.McpDescription

public class StructuralSearchToolsetVariableConstraintSerializerAnnotationImplMcpDescription0(
  private val description: String,
) : McpDescription {
  override fun annotationType(): Class<out Annotation> = McpDescription::class.java

  override fun description(): String = description

  override fun equals(other: Any?): Boolean {
    // Equal to any McpDescription sharing the text, including real annotations.
    if (other !is McpDescription) return false
    if (description() != other.description()) return false

    return true
  }

  override fun hashCode(): Int {
    var result: Int = 0
    // Follows the Annotation hashCode contract: (127 * member-name hash) xor value hash.
    result = result xor 127 * "description".hashCode() xor description.hashCode()
    return result
  }

  override fun toString(): String = "@com.intellij.mcpserver.annotations.McpDescription(" +
      "description=" + description +
      ")"
}
