/*
 * Stand-in for the trainer library (libosm_trainer.so) that ChatBridge loads before the chat
 * engine. The app has no training code, so the library holds nothing.
 */
int osm_trainer_present = 1;
