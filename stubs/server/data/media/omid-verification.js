// Verification script of the stand-in ad server: it measures nothing.
