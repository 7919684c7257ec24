package ValvaNix;
