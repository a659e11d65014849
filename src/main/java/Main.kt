import java.io.File
import kotlin.system.exitProcess
import kotlinx.cli.ArgParser
import kotlinx.cli.ArgType
import kotlinx.cli.vararg

/**
 * C# method definition regex.
 *
 * Has the named capture groups accessibility, returnType, methodName and arguments.
 */
val methodRegex =
    Regex("""(?<accessibility>public|private|internal|protected)\s(async\s)?((static|virtual|abstract|override|new)\s)?(async\s)?(?<returnType>[a-zA-Z0-9<>]*)\s(?<methodName>[A-Za-z_0-9<>, ]*)\((?<arguments>[A-Za-z_0-9\[\]<>, ]*)\)""")

/**
 * Method argument regex.
 *
 * The named capture group argument holds the type and the name of an argument.
 */
val methodArgumentRegex =
    Regex("""((this|out|ref|in) )?(?<argument>([a-zA-Z0-9]+(\[,*])? [a-zA-Z0-9]+)|([a-zA-Z0-9]+<([a-zA-Z0-9<>]+(\[,*])?(, )?)*>(\[,*])? ?[a-zA-Z0-9]+))""")

/**
 * Method argument comment regex.
 *
 * Has 2 capture groups: the name and the description.
 */
val methodCommentArgumentRegex = Regex("""<param name="(?<name>[a-zA-Z0-9]*)">(?<description>.*)</param>""")

/**
 * Takes in a list of folders to check.
 */
fun main(args: Array<String>) {
    val parser = ArgParser("CSharpCommentChecker")
    val folders by parser.argument(ArgType.String, description = "Folders to check").vararg()

    parser.parse(args)

    val files = folders
        .flatMap { folder -> File(folder).walkTopDown() }
        .filter { file -> file.isFile && file.extension == "cs" }

    val issues = files.flatMap(::checkFile)

    issues.map(Issue::toPrintable).forEach(::println)

    // Exits with 1 if any file had an issue. The exit status is left unset otherwise.
    if (issues.isNotEmpty()) exitProcess(1)
}

/**
 * Checks a single file for comments.
 */
fun checkFile(fileToCheck: File): List<Issue> {
    return checkMethodComments(fileToCheck) + checkInlineComments(fileToCheck)
}

/**
 * Checks if inline comments don't start with a capital letter or are missing a dot at the end, exempting comments with "<exempt>".
 */
fun checkInlineComments(fileToCheck: File): List<Issue> {
    val fileLines = fileToCheck.readLines().map(String::trim)

    val commentLines = fileLines
        .mapIndexedNotNull { index, content ->
            if (content.startsWith("//") && !content.startsWith("///")) index else null
        }

    // Each block keeps the line number of its first line. Lines are joined with newlines, so the
    // capital-letter check sees the first line and the dot check sees the last.
    val commentBlocks = groupCommentLines(commentLines).map { section ->
        section
            .map { it to fileLines[it] }
            .map { (lineNumber, line) -> lineNumber to line.removePrefix("//") }
            .map { (lineNumber, line) -> lineNumber to line.trim() }
            .reduce { acc, pair -> acc.first to acc.second + "\n" + pair.second }
    }

    val nonExemptCommentBlocks = commentBlocks.filterNot { (_, comment) ->
        comment.contains("<exempt>")
    }

    // Keep only the comments that don't both start with a capital letter and end with a dot.
    val invalidCommentBlocks = nonExemptCommentBlocks.filter { (_, comment) ->
        val startsWithCapitalLetter = comment.firstOrNull()?.isUpperCase() == true
        val endsWithDot = comment.endsWith(".")

        // Comments that don't start with a capital letter or end with a dot
        !(startsWithCapitalLetter && endsWithDot)
    }

    return invalidCommentBlocks.map { (lineNumber, _) -> Issue.inlineComment(fileToCheck, lineNumber) }
}

/**
 * Groups consecutive comment lines together.
 */
fun groupCommentLines(commentLines: List<Int>): List<List<Int>> {
    return sequence {
        // An empty list yields no groups. Otherwise every yielded group holds at least one line,
        // so the reduce above always has an element.
        var currentLine = commentLines.firstOrNull() ?: return@sequence
        var currentGroup = mutableListOf(currentLine)

        commentLines.asSequence().drop(1).forEach { line ->
            if (currentLine + 1 == line) {
                currentGroup.add(line)
            } else {
                yield(currentGroup)
                currentGroup = mutableListOf(line)
            }

            currentLine = line
        }

        if (currentGroup.isNotEmpty()) yield(currentGroup)
    }.toList()
}

/**
 * Checks the method comments in the given file.
 */
fun checkMethodComments(fileToCheck: File): List<Issue> {
    val lines = fileToCheck.readLines().map(String::trim)
    // matches() needs the whole trimmed line to fit, so a declaration followed by "{" or "=>" on
    // the same line, or one whose arguments span several lines, is never checked.
    val methodLines = lines.mapIndexedNotNull { index, content ->
        if (methodRegex.matches(content)) index else null
    }.asSequence()

    return methodLines.flatMap { checkMethod(fileToCheck, it) }.toList()
}

/**
 * Checks the method comment at the provided line with the given method line number.
 *
 * @param file      the file to check
 * @param methodLineNumber the line number of the method to check
 */
fun checkMethod(file: File, methodLineNumber: Int): List<Issue> {
    val lines = file.readLines().map(String::trim)
    val methodLine = lines[methodLineNumber]
    // This matches "record" anywhere on the line, including inside a method or type name.
    if (methodLine.contains("record")) {
        return emptyList() // Records are not checked
    }

    // The five skipped values are, in order, accessibility, the first async, the modifier with its
    // trailing space, the bare modifier and the second async, because destructured counts named
    // and unnamed groups by position.
    val (_, _, _, _, _, returnType, methodName, arguments) =
        methodRegex.find(methodLine)?.destructured ?: return emptyList()

    // Work upwards to get all consecutive comments
    val commentLines = mutableListOf<String>()
    var currentLineNumber = methodLineNumber - 1

    // Lines starting with "[" are taken as attributes, so attributes between the doc comment and
    // the method don't end the walk. Their text is kept in the comment too.
    while (currentLineNumber >= 0 && lines[currentLineNumber].isMethodComment()) {
        commentLines.add(lines[currentLineNumber].removePrefix("///"))
        currentLineNumber--
    }

    // Lines were collected bottom-up, so they are reversed back into file order.
    val comment = commentLines.reversed().joinToString("\n")

    // Anywhere in the gathered lines, including attribute lines, "<exempt>" skips every check for
    // this method.
    if (comment.contains("<exempt>")) {
        return emptyList()
    }

    return checkMethodSummary(file, methodLineNumber, methodName, comment) +
            checkMethodArguments(file, methodLineNumber, methodName, comment, arguments) +
            checkMethodReturn(file, methodLineNumber, methodName, comment, returnType)
}

/**
 * Checks the provided comment for a method summary.
 */
fun checkMethodSummary(file: File, methodLine: Int, methodName: String, comment: String): List<Issue> {
    return if (comment.contains("<summary>") && comment.contains("</summary>")) {
        // Has a summary
        if (!Regex("""<summary>\s+[A-Z]""").containsMatchIn(comment)) { // Check that summary starts with a space and a capital letter
            listOf(Issue.methodComment(file, methodLine, methodName, "has a summary that doesn't start with a space and a capital letter"))
        } else if (!Regex("""\.\s+</summary>""").containsMatchIn(comment)) { // Check that summary ends with a dot and a space
            listOf(Issue.methodComment(file, methodLine, methodName, "has a summary that doesn't end with a dot and a space"))
        } else {
            emptyList()
        }
    } else { // No summary
        listOf(Issue.methodComment(file, methodLine, methodName, "does not have a ${highlight}summary"))
    }
}

/**
 * Checks the provided comment for the method argument descriptions.
 */
fun checkMethodArguments(
    file: File,
    methodLine: Int,
    methodName: String,
    comment: String,
    arguments: String
): List<Issue> {
    if (arguments.isEmpty()) return emptyList()

    // Get all the names of the method arguments
    val argumentNames = methodArgumentRegex.findAll(arguments)
        .mapNotNull { it.groups["argument"] }
        .filter { it.value.contains(" ") } // AKA, instead of "out string" it's "string guy"
        .map { it.value.split(" ").last() } // AKA, instead of "string guy" it's "guy"
        .toList()

    // ".*" doesn't cross line breaks, so a param tag spread over several lines isn't found and its
    // argument counts as missing.
    val commentArguments = methodCommentArgumentRegex.findAll(comment)
        .map { it.destructured }

    // Names and descriptions stay index-aligned, which the description check below relies on.
    val (commentArgumentNames, commentArgumentDescriptions) = commentArguments
        .map { (name, description) -> name to description }
        .unzip()

    val missingArgumentIssues = (argumentNames - commentArgumentNames.toSet())
        .map { argumentName -> Issue.missingMethodArgumentComment(file, methodLine, methodName, argumentName) }

    // Subtracting a set keeps repeats, so a name documented twice but absent from the signature is
    // reported twice.
    val extraArgumentIssues = (commentArgumentNames - argumentNames.toSet())
        .map { argumentName -> Issue.extraMethodArgumentComment(file, methodLine, methodName, argumentName) }

    val invalidArgumentDescriptionIssues = commentArgumentNames.mapIndexedNotNull { index, argumentName ->
        val argumentDescription = commentArgumentDescriptions[index]

        if (!argumentDescription.isValidArgumentDescription()) {
            Issue.invalidMethodArgumentComment(file, methodLine, methodName, argumentName)
        } else {
            null
        }
    }

    return missingArgumentIssues + extraArgumentIssues + invalidArgumentDescriptionIssues
}

/**
 * Checks the provided comment for a return comment, if the return type isn't void.
 */
fun checkMethodReturn(file: File, methodLine: Int, methodName: String, comment: String, returnType: String): List<Issue> {
    // Only the exact type "void" is exempt. "Task" and every other type need a returns comment.
    return if (returnType != "void") {
        // Has return type
        if (comment.contains("<returns>") && comment.contains("</returns>")) {
            // Has a return comment
            if (!Regex("""<returns>\s+[A-Z]""").containsMatchIn(comment)) { // Check that return comment starts with a space and a capital letter
                listOf(Issue.methodComment(file, methodLine, methodName, "has a return comment that doesn't start with a space and a capital letter"))
            } else if (!Regex("""\.\s+</returns>""").containsMatchIn(comment)) { // Check that return comment ends with a dot and a space
                listOf(Issue.methodComment(file, methodLine, methodName, "has a return comment that doesn't end with a dot and a space"))
            } else {
                emptyList()
            }
        } else {
            listOf(Issue.methodComment(file, methodLine, methodName, "does not have a ${highlight}return comment"))
        }
    } else {
        emptyList()
    }
}

/**
 * Returns true if the line is part of a method comment or an attribute.
 */
private fun String.isMethodComment(): Boolean {
    return startsWith("///") || startsWith("[")
}

/**
 * Returns true if the provided argument description is valid.
 */
private fun String.isValidArgumentDescription(): Boolean {
    // Text inside the tag needs leading whitespace, a capital, and a dot followed by whitespace.
    // "<param name="x"> The count. </param>" passes, "<param name="x">The count.</param>" doesn't.
    return Regex("^\\s+[A-Z].*\\.\\s+$").matches(this)
}
