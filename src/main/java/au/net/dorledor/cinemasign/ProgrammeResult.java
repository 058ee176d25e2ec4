package au.net.dorledor.cinemasign;

// Passed through the SECUTIX import calls; no member is read.
public final class ProgrammeResult {
}
