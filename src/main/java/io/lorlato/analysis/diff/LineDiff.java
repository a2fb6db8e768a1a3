package io.lorlato.analysis.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** A line diff of two texts (Myers' shortest edit script). */
public final class LineDiff {

    private LineDiff() {
    }

    /** The lines that differ: inserted or changed lines of the new text, deleted or changed lines of the old. */
    public static ChangedLines changedLines(String oldText, String newText) {
        String[] a = oldText.split("\r\n|\r|\n", -1);
        String[] b = newText.split("\r\n|\r|\n", -1);
        int n = a.length;
        int m = b.length;
        int max = n + m;
        int[] v = new int[2 * max + 3];
        int offset = max + 1;
        // trace.get(d) holds v[-d-1 .. d+1] as it was before step d, for the walk back
        List<int[]> trace = new ArrayList<>();
        int x = 0;
        int y = 0;
        int steps = 0;
        for (int d = 0; d <= max; d++) {
            trace.add(Arrays.copyOfRange(v, offset - d - 1, offset + d + 2));
            boolean done = false;
            for (int k = -d; k <= d; k += 2) {
                x = k == -d || k != d && v[offset + k - 1] < v[offset + k + 1]
                        ? v[offset + k + 1] : v[offset + k - 1] + 1;
                y = x - k;
                while (x < n && y < m && a[x].equals(b[y])) {
                    x++;
                    y++;
                }
                v[offset + k] = x;
                if (x >= n && y >= m) {
                    done = true;
                    break;
                }
            }
            if (done) {
                steps = d;
                break;
            }
        }
        Set<Integer> newLines = new TreeSet<>();
        Set<Integer> oldLines = new TreeSet<>();
        x = n;
        y = m;
        for (int d = steps; d > 0; d--) {
            int[] prev = trace.get(d);
            int k = x - y;
            // prev[i] is v[i - d - 1]
            boolean down = k == -d || k != d && prev[k - 1 + d + 1] < prev[k + 1 + d + 1];
            int prevK = down ? k + 1 : k - 1;
            int prevX = prev[prevK + d + 1];
            int prevY = prevX - prevK;
            while (x > prevX && y > prevY) {
                x--;
                y--;
            }
            if (down) {
                newLines.add(prevY + 1);
            } else {
                oldLines.add(prevX + 1);
            }
            x = prevX;
            y = prevY;
        }
        return new ChangedLines(newLines, oldLines);
    }
}
