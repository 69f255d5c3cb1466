/* A tiny shared library for the tests: they only load it. */
int probe(int value) {
    return value + 1;
}
