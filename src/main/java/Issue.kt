import java.io.File

/**
 * ANSI colour code that highlights a name or the part of a comment that is missing.
 */
const val highlight = "\u001B[0;36m"

/**
 * ANSI code that resets the colour.
 */
private const val resetColour = "\u001B[0m"

/**
 * An issue with a comment in a C# file.
 *
 * @param file        the file the issue is in
 * @param lineNumber  the 0-based index of the line the issue is at
 * @param description what is wrong with the comment
 */
class Issue private constructor(private val file: File, private val lineNumber: Int, private val description: String) {
    /**
     * Returns the line that is printed for this issue, with the line numbered from 1 as in an editor.
     */
    fun toPrintable(): String {
        // The reset is appended here rather than in each factory, so a description that ends in a
        // highlighted name, such as an argument, never leaves the colour on for later output.
        return "${file.path}:${lineNumber + 1}: $description$resetColour"
    }

    /**
     * The constructor is private, so these factories are the only way to build an issue, and each
     * one fixes the wording of its kind.
     */
    companion object {
        /**
         * An inline comment block that doesn't start with a capital letter or doesn't end with a dot.
         */
        fun inlineComment(file: File, lineNumber: Int): Issue {
            return Issue(file, lineNumber, "Inline comment doesn't start with a capital letter or doesn't end with a dot")
        }

        /**
         * A method comment that is wrong in the way the description, the rest of a sentence about the method, tells.
         */
        fun methodComment(file: File, methodLine: Int, methodName: String, description: String): Issue {
            // Only the method name is reset here; the description may open a highlight that
            // toPrintable closes.
            return Issue(file, methodLine, "Method $highlight$methodName$resetColour $description")
        }

        /**
         * A method argument that has no comment.
         */
        fun missingMethodArgumentComment(file: File, methodLine: Int, methodName: String, argumentName: String): Issue {
            return methodComment(file, methodLine, methodName, "is missing a comment for the argument $highlight$argumentName")
        }

        /**
         * An argument comment that names no argument of the method.
         */
        fun extraMethodArgumentComment(file: File, methodLine: Int, methodName: String, argumentName: String): Issue {
            return methodComment(file, methodLine, methodName, "has a comment for the nonexistent argument $highlight$argumentName")
        }

        /**
         * An argument comment whose description isn't a space, a capital letter, the text, a dot and a space.
         */
        fun invalidMethodArgumentComment(file: File, methodLine: Int, methodName: String, argumentName: String): Issue {
            return methodComment(file, methodLine, methodName, "has an invalid comment for the argument $highlight$argumentName")
        }
    }
}
