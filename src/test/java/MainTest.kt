/*
 * Tests write C# snippets into a JUnit temporary folder, run checkFile or main on them, and
 * compare the printed issues with expected lines. The check helper keeps each test independent of
 * the folder path and of colours, so expectations read like "Test.cs:N: text", where N counts the
 * snippet's strings from 1. Each test gets a fresh folder, so Test.cs never carries over between
 * tests.
 */
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Tests the checks of Main.kt on C# files written into a temporary folder.
 */
class MainTest {
    /**
     * The temporary folder the C# files are written into.
     */
    @TempDir
    lateinit var folder: File

    /**
     * Writes the lines into Test.cs and returns the printed issues that checkFile finds, without the folder and colours.
     */
    private fun check(vararg lines: String): List<String> {
        // Joining with "\n" makes each argument one line, so the string at index i is reported as
        // line i + 1.
        val file = File(folder, "Test.cs").apply { writeText(lines.joinToString("\n")) }
        return checkFile(file).map(Issue::toPrintable)
            .onEach { assertTrue(it.endsWith("\u001B[0m")) }
            .map { it.removePrefix(folder.path + File.separator).replace(Regex("\u001B\\[[0-9;]*m"), "") }
    }

    @Test
    fun `main prints nothing for a folder of correct files and skips other files`() {
        // The files sit in a subfolder, so an empty output also requires main to look below the
        // given folder.
        File(folder, "sub").mkdir()
        File(folder, "sub/Good.cs").writeText("// A good comment.\n/// <summary> Runs. </summary>\npublic void Run()")
        // Notes.txt holds faulty comments but is not a .cs file, so any line reported for it would
        // break the empty-output assertion.
        File(folder, "sub/Notes.txt").writeText("// bad\n/// nothing\npublic int Bad(int x)")
        val output = ByteArrayOutputStream()
        val standardOutput = System.out
        // main prints to System.out, so the stream is swapped for a buffer to capture what it
        // writes.
        System.setOut(PrintStream(output))
        try {
            main(arrayOf(folder.path))
        } finally {
            // Restoring in finally keeps later tests from writing into this buffer even if main
            // throws.
            System.setOut(standardOutput)
        }
        assertEquals("", output.toString())
    }

    @Test
    fun `inline comment blocks are reported once at their first line unless good or exempt`() {
        assertEquals(
            listOf("Test.cs:2: Inline comment doesn't start with a capital letter or doesn't end with a dot"),
            check("int a;", "// starts small", "// and goes on.", "int b;", "// A good block", "// that ends well.", "int c;", "// <exempt> bad")
        )
    }

    @Test
    fun `method summary must exist, start with a space and a capital, and end with a dot and a space`() {
        assertEquals(
            listOf(
                "Test.cs:1: Method A does not have a summary",
                "Test.cs:3: Method B has a summary that doesn't start with a space and a capital letter",
                "Test.cs:5: Method C has a summary that doesn't end with a dot and a space",
            ),
            check(
                "public void A()",
                "/// <summary>Runs. </summary>", "public void B()",
                "/// <summary> Runs</summary>", "public void C()",
            )
        )
    }

    @Test
    fun `method arguments need one valid param each and no extra ones`() {
        assertEquals(
            listOf(
                "Test.cs:5: Method Run is missing a comment for the argument grid",
                "Test.cs:5: Method Run is missing a comment for the argument found",
                "Test.cs:5: Method Run has a comment for the nonexistent argument old",
                "Test.cs:5: Method Run has an invalid comment for the argument map",
                "Test.cs:5: Method Run has an invalid comment for the argument old",
            ),
            check(
                "/// <summary> Runs. </summary>",
                "/// <param name=\"map\">the map.</param>",
                "/// <param name=\"old\">gone</param>",
                "/// <param name=\"list\"> The list. </param>",
                "public void Run(Dictionary<string, List<int>> map, int[,] grid, out bool found, List<int> list)",
            )
        )
    }

    @Test
    fun `return comment is required for non-void methods only`() {
        assertEquals(
            listOf(
                "Test.cs:2: Method Get does not have a return comment",
                "Test.cs:5: Method Count has a return comment that doesn't start with a space and a capital letter",
                "Test.cs:8: Method Size has a return comment that doesn't end with a dot and a space",
            ),
            check(
                "/// <summary> Gets. </summary>", "public int Get()",
                "/// <summary> Counts. </summary>", "/// <returns>the count.</returns>", "public int Count()",
                "/// <summary> Sizes. </summary>", "/// <returns> The size</returns>", "public int Size()",
                "/// <summary> Runs. </summary>", "public void Run()",
            )
        )
    }

    @Test
    fun `attributes between comment and method are passed over, and exempt methods and records skipped`() {
        // An empty list means the [Pure] attribute line, the exempt tag and the record's
        // parameters all produce no issue.
        assertEquals(
            emptyList(),
            check(
                "/// <summary> Gets. </summary>", "/// <returns> The value. </returns>", "[Pure]", "public int Get()",
                "/// <exempt>", "public int Skipped(int x)",
                "public record Point(int X, int Y)",
            )
        )
    }
}
