-- Exercises.sqlite: the database bundled as the asset databases/Exercises.sqlite.
-- The build turns this text into the file with Debian's sqlite3 (tools/android-prep.sh):
--   sqlite3 -bail target/assets/databases/Exercises.sqlite < src/main/sql/Exercises.sql
-- TPExerciseDatabase creates no table: every table and view it reads or writes is here, with a
-- small library seed (keywords, equipment, environments, muscles, exercises with their maps,
-- workout library tags and their categories). user_version 8 is the version the helper opens.

PRAGMA user_version = 8;

BEGIN TRANSACTION;

-- ===== Library exercises and their filter tables =====

-- Exactly these 12 columns: queryExercise reads serverId only when the row is not 9 columns wide.
-- imageName is the server id as text (image file <imageName>.jpg, request ids parse it).
CREATE TABLE Exercise (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverId INTEGER,
    ownerId INTEGER,
    name TEXT,
    shortName TEXT,
    setup TEXT,
    instructions TEXT,
    comments TEXT,
    orderNumber INTEGER,
    imageName TEXT,
    jpegImageLastFetchDate TEXT,
    gifImageLastFetchDate TEXT
);

CREATE TABLE CustomExercise (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    serverId INTEGER,
    ownerId INTEGER,
    name TEXT,
    shortName TEXT,
    setup TEXT,
    instructions TEXT,
    comments TEXT,
    orderNumber INTEGER,
    imageName TEXT,
    jpegImageLastFetchDate TEXT,
    gifImageLastFetchDate TEXT
);

-- Map tables: Exercise_id is the local Exercise.id (CustomExercise.id for the Custom ones);
-- Category_id is a TPExerciseMap.Category value and must match the filter row's category.
CREATE TABLE Exercise_has_Environment (Exercise_id INTEGER, Environment_id INTEGER, Category_id INTEGER);
CREATE TABLE Exercise_has_Equipment (Exercise_id INTEGER, Equipment_id INTEGER, Category_id INTEGER);
CREATE TABLE Exercise_has_Keywords (Exercise_id INTEGER, Keywords_id INTEGER, Category_id INTEGER);
CREATE TABLE Exercise_has_PrimaryMuscles (Exercise_id INTEGER, Muscles_id INTEGER, Category_id INTEGER);
CREATE TABLE Exercise_has_SupportingMuscles (Exercise_id INTEGER, Muscles_id INTEGER, Category_id INTEGER);
CREATE TABLE CustomExercise_has_Environment (Exercise_id INTEGER, Environment_id INTEGER, Category_id INTEGER);
CREATE TABLE CustomExercise_has_Equipment (Exercise_id INTEGER, Equipment_id INTEGER, Category_id INTEGER);
CREATE TABLE CustomExercise_has_Keywords (Exercise_id INTEGER, Keywords_id INTEGER, Category_id INTEGER);
CREATE TABLE CustomExercise_has_PrimaryMuscles (Exercise_id INTEGER, Muscles_id INTEGER, Category_id INTEGER);
CREATE TABLE CustomExercise_has_SupportingMuscles (Exercise_id INTEGER, Muscles_id INTEGER, Category_id INTEGER);

CREATE TABLE Keywords (id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT, Category_id INTEGER);
CREATE TABLE Environment (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, Category_id INTEGER);
CREATE TABLE Equipment (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, Category_id INTEGER);
CREATE TABLE Muscles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT, Category_id INTEGER);

-- ===== User state =====

-- Inserts write only Exercise_id, so a new favourite starts unsynced (0).
CREATE TABLE Favorite (Exercise_id INTEGER, synced INTEGER DEFAULT 0);
CREATE TABLE WorkoutRequestExercise (Exercise_id INTEGER);

-- ===== ExerGuide template workouts =====

-- idWorkout is the local id that keys Workout_has_LibraryTag; AUTOINCREMENT keeps ids of
-- deleted workouts from coming back. Template exercises and sets store the workout's serverId.
CREATE TABLE Workout (
    idWorkout INTEGER PRIMARY KEY AUTOINCREMENT,
    serverId INTEGER,
    name TEXT,
    orderNumber INTEGER,
    ownerId INTEGER,
    trainerNote TEXT
);
CREATE TABLE TemplateExercise (
    idTemplateExercise INTEGER,
    idWorkout INTEGER,
    idExercise INTEGER,
    ownerId INTEGER,
    orderNumber INTEGER,
    tempo TEXT,
    restTime INTEGER,
    superset INTEGER,
    trainerNote TEXT,
    totalAssignedSets INTEGER,
    totalAssignedWeight REAL
);
CREATE TABLE TemplateSet (
    idTemplateSet INTEGER,
    idTemplateExercise INTEGER,
    idWorkout INTEGER,
    assignedReps INTEGER,
    assignedWeight REAL,
    assignedTime REAL
);
CREATE TABLE Workout_has_LibraryTag (idWorkout INTEGER, idLibraryTag INTEGER, idLibraryTagCategory INTEGER);
CREATE TABLE LibraryTagCategory (idLibraryTagCategory INTEGER PRIMARY KEY, name TEXT, description TEXT);
CREATE TABLE LibraryTag (
    idLibraryTag INTEGER PRIMARY KEY,
    idLibraryTagCategory INTEGER,
    name TEXT,
    description TEXT,
    ownerId INTEGER,
    orderNumber INTEGER
);

-- ===== Trainer's clients and their programs =====

-- Written with REPLACE: idClient is the key.
CREATE TABLE Client (
    idClient INTEGER PRIMARY KEY,
    username TEXT,
    firstName TEXT,
    lastName TEXT,
    status TEXT,
    photo TEXT,
    currentProgram TEXT,
    lastAssessmentName TEXT,
    gender INTEGER,
    height REAL,
    weight REAL,
    dob TEXT,
    lastCompletedWorkoutDate TEXT,
    lastAssessmentDate TEXT,
    nextAssessmentDate TEXT,
    isTemporaryPassword INTEGER,
    trainerName TEXT,
    trainerId INTEGER,
    programExpiryDate TEXT,
    avatarLastFetch TEXT
);
CREATE TABLE ClientProgram (
    idClientProgram INTEGER,
    name TEXT,
    trainerId INTEGER,
    clientId INTEGER,
    expiryDate TEXT,
    lastUpdate TEXT
);
CREATE TABLE ClientWorkout (
    idClientWorkout INTEGER,
    idClientProgram INTEGER,
    name TEXT,
    orderNumber INTEGER,
    trainerId INTEGER,
    trainerNote TEXT
);
CREATE TABLE ClientExercise (
    idClientExercise INTEGER,
    idClientWorkout INTEGER,
    ownerId INTEGER,
    idExercise INTEGER,
    orderNumber INTEGER,
    tempo TEXT,
    restTime INTEGER,
    superset INTEGER,
    trainerNote TEXT,
    totalAssignedSets INTEGER,
    totalAssignedWeight REAL
);
CREATE TABLE ClientSet (
    idClientSet INTEGER,
    idClientExercise INTEGER,
    idClientWorkout INTEGER,
    assignedReps INTEGER,
    assignedWeight REAL,
    assignedTime REAL,
    details TEXT
);

-- ===== Workout logging =====

-- Inserts do not set completed, so a new workout starts incomplete (0).
CREATE TABLE NotSyncedWorkout (
    idNotSyncedWorkout INTEGER,
    idClientWorkout INTEGER,
    ownerId INTEGER,
    clientId INTEGER,
    name TEXT,
    totalDuration INTEGER,
    totalVolume REAL,
    totalSets INTEGER,
    orderNumber INTEGER,
    trainerNote TEXT,
    clientNote TEXT,
    createDate TEXT,
    completed INTEGER DEFAULT 0,
    endSession TEXT
);
CREATE TABLE NotSyncedExercise (
    idNotSyncedExercise INTEGER,
    idNotSyncedWorkout INTEGER,
    idExercise INTEGER,
    idClientExercise INTEGER,
    ownerId INTEGER,
    orderNumber INTEGER,
    tempo TEXT,
    restTime INTEGER,
    superset INTEGER,
    clientNote TEXT,
    totalAssignedSets INTEGER,
    totalCompletedSets INTEGER,
    clientFeedback TEXT
);
-- Written with REPLACE: storing a set again under the same ids overwrites it.
CREATE TABLE NotSyncedSet (
    idNotSyncedSet INTEGER,
    idNotSyncedExercise INTEGER,
    idNotSyncedWorkout INTEGER,
    assignedReps INTEGER,
    assignedWeight REAL,
    assignedTime REAL,
    details TEXT,
    completedReps INTEGER,
    completedWeight REAL,
    completedTime REAL,
    isComplete INTEGER,
    UNIQUE (idNotSyncedSet, idNotSyncedExercise, idNotSyncedWorkout)
);
-- The Completed tables are written with REPLACE, keyed as below.
CREATE TABLE CompletedWorkout (
    idCompletedWorkout INTEGER PRIMARY KEY,
    idClientWorkout INTEGER,
    ownerId INTEGER,
    clientId INTEGER,
    name TEXT,
    totalDuration INTEGER,
    totalVolume REAL,
    totalSets INTEGER,
    orderNumber INTEGER,
    trainerNote TEXT,
    clientNote TEXT,
    createDate TEXT
);
CREATE TABLE CompletedExercise (
    idCompletedExercise INTEGER,
    idCompletedWorkout INTEGER,
    idExercise INTEGER,
    ownerId INTEGER,
    idClientExercise INTEGER,
    orderNumber INTEGER,
    tempo TEXT,
    restTime INTEGER,
    superset INTEGER,
    clientNote TEXT,
    totalAssignedSets INTEGER,
    totalCompletedSets INTEGER,
    clientFeedback TEXT,
    UNIQUE (idCompletedExercise, idCompletedWorkout)
);
CREATE TABLE CompletedSet (
    idCompletedSet INTEGER,
    idCompletedExercise INTEGER,
    idCompletedWorkout INTEGER,
    assignedReps INTEGER,
    assignedWeight REAL,
    assignedTime REAL,
    details TEXT,
    completedReps INTEGER,
    completedWeight REAL,
    completedTime REAL,
    UNIQUE (idCompletedSet, idCompletedExercise, idCompletedWorkout)
);

-- ===== Views: each workout exercise row with its exercise's name and shortName =====
-- idExercise is a server id; a positive ownerId marks a custom exercise.

CREATE VIEW AllTemplateExercisesInfoView AS
SELECT t.*,
       CASE WHEN t.ownerId > 0 THEN c.name ELSE e.name END AS name,
       CASE WHEN t.ownerId > 0 THEN c.shortName ELSE e.shortName END AS shortName
FROM TemplateExercise t
LEFT JOIN Exercise e ON e.serverId = t.idExercise
LEFT JOIN CustomExercise c ON c.serverId = t.idExercise;

CREATE VIEW AllClientExercisesInfoView AS
SELECT t.*,
       CASE WHEN t.ownerId > 0 THEN c.name ELSE e.name END AS name,
       CASE WHEN t.ownerId > 0 THEN c.shortName ELSE e.shortName END AS shortName
FROM ClientExercise t
LEFT JOIN Exercise e ON e.serverId = t.idExercise
LEFT JOIN CustomExercise c ON c.serverId = t.idExercise;

CREATE VIEW AllNotSyncedExercisesInfoView AS
SELECT t.*,
       CASE WHEN t.ownerId > 0 THEN c.name ELSE e.name END AS name,
       CASE WHEN t.ownerId > 0 THEN c.shortName ELSE e.shortName END AS shortName
FROM NotSyncedExercise t
LEFT JOIN Exercise e ON e.serverId = t.idExercise
LEFT JOIN CustomExercise c ON c.serverId = t.idExercise;

CREATE VIEW AllCompletedExercisesInfoView AS
SELECT t.*,
       CASE WHEN t.ownerId > 0 THEN c.name ELSE e.name END AS name,
       CASE WHEN t.ownerId > 0 THEN c.shortName ELSE e.shortName END AS shortName
FROM CompletedExercise t
LEFT JOIN Exercise e ON e.serverId = t.idExercise
LEFT JOIN CustomExercise c ON c.serverId = t.idExercise;

-- ===== Seed: filter values =====
-- Categories (TPExerciseMap.Category): qualifiers 1, force 10, focus 11, rootName 12, basic 14,
-- Functional 15, common 17, machine 18, lowerLegs 20, legs 21, trunk 22, upperBody 23, arms 24,
-- organization 26, FMSTest 27, miscellaneous 29.

INSERT INTO Keywords (id, keyword, Category_id) VALUES
    (60, 'Push', 10),
    (61, 'Pull', 10),
    (63, 'Static', 10),
    (65, 'Strength', 11),
    (100, 'Squat', 12),
    (101, 'Lunge', 12),
    (102, 'Press', 12),
    (103, 'Row', 12),
    (104, 'Plank', 12),
    (105, 'Hinge', 12),
    (159, 'Rotation', 10),
    (160, 'Anti-Rotation', 10),
    (172, 'Alternating Sides', 1),
    (185, 'Cardio', 11),
    (186, 'Flexibility', 11),
    (200, 'Deep Squat', 27),
    (201, 'Active Straight Leg Raise', 27),
    (202, 'Rotary Stability', 27),
    (222, 'Totum', 26),
    (291, 'Free', 29),
    (292, 'Workout Only', 29),
    (294, 'Free Totum', 29);

INSERT INTO Equipment (id, name, description, Category_id) VALUES
    (1, 'Bodyweight', 'No equipment needed', 14),
    (2, 'Dumbbell', 'A pair of hand weights', 14),
    (3, 'Barbell', 'Olympic bar with plates', 14),
    (4, 'Kettlebell', 'Cast iron ball with a handle', 15),
    (5, 'Cable Machine', 'Adjustable cable pulley station', 18);

INSERT INTO Environment (id, name, description, Category_id) VALUES
    (1, 'Gym', 'A fitness facility', 17),
    (2, 'Home', 'A room with some floor space', 17),
    (3, 'Outdoors', 'A park, track or yard', 17);

INSERT INTO Muscles (id, name, description, Category_id) VALUES
    (1, 'Quadriceps', 'Front of the thigh', 21),
    (2, 'Glutes', 'Muscles of the hip and buttocks', 21),
    (3, 'Hamstrings', 'Back of the thigh', 21),
    (4, 'Chest', 'Pectoral muscles', 23),
    (5, 'Back', 'Latissimus dorsi and rhomboids', 23),
    (6, 'Shoulders', 'Deltoids', 23),
    (7, 'Biceps', 'Front of the upper arm', 24),
    (8, 'Triceps', 'Back of the upper arm', 24),
    (9, 'Abdominals', 'Front and sides of the trunk', 22),
    (10, 'Calves', 'Back of the lower leg', 20);

-- ===== Seed: exercises (library: ownerId 0; id = serverId, imageName = serverId) =====

INSERT INTO Exercise (id, serverId, ownerId, name, shortName, setup, instructions, comments, orderNumber, imageName) VALUES
    (1, 1, 0, 'Bodyweight Squat', 'Squat',
     'Stand with your feet shoulder-width apart and your arms in front of you.',
     'Push your hips back and bend your knees until your thighs are parallel to the floor. Drive through your heels to stand back up.',
     'Keep your chest up and your knees in line with your toes.', 1, '1'),
    (2, 2, 0, 'Push-Up', 'Push-Up',
     'Start in a high plank with your hands under your shoulders.',
     'Lower your chest to just above the floor, keeping your body in a straight line, then press back up.',
     'Drop to your knees to make it easier.', 2, '2'),
    (3, 3, 0, 'Dumbbell Bent-Over Row', 'DB Row',
     'Hold a dumbbell in each hand and hinge forward at the hips with a flat back.',
     'Pull the dumbbells to your lower ribs, squeezing your shoulder blades together, then lower them slowly.',
     'Do not round your lower back.', 3, '3'),
    (4, 4, 0, 'Barbell Back Squat', 'Back Squat',
     'Rest a barbell across your upper back and stand with your feet shoulder-width apart.',
     'Bend your hips and knees to lower into a squat, then drive up to standing.',
     'Use a rack with safety bars.', 4, '4'),
    (5, 5, 0, 'Forward Lunge', 'Lunge',
     'Stand tall with your hands on your hips.',
     'Step forward and lower your back knee toward the floor, then push back to the start. Alternate legs.',
     'Keep your front knee over your ankle.', 5, '5'),
    (6, 6, 0, 'Front Plank', 'Plank',
     'Rest on your forearms and toes with your elbows under your shoulders.',
     'Hold your body in a straight line from head to heels while breathing steadily.',
     'Do not let your hips sag.', 6, '6'),
    (7, 7, 0, 'Jumping Jack', 'Jumping Jack',
     'Stand with your feet together and your arms at your sides.',
     'Jump your feet apart while raising your arms overhead, then jump back to the start. Repeat at a steady pace.',
     'Land softly on the balls of your feet.', 7, '7'),
    (8, 8, 0, 'Kettlebell Swing', 'KB Swing',
     'Stand with your feet wider than your hips and a kettlebell on the floor in front of you.',
     'Hinge at the hips, swing the kettlebell back between your legs, then snap your hips forward to swing it to chest height.',
     'The power comes from your hips, not your arms.', 8, '8'),
    (9, 9, 0, 'Standing Hamstring Stretch', 'Hamstring Stretch',
     'Stand with one heel resting on a low step and that leg straight.',
     'Hinge forward from the hips until you feel a stretch behind the thigh. Hold, then switch legs.',
     'Keep your back long.', 9, '9'),
    (10, 10, 0, 'Cable Wood Chop', 'Wood Chop',
     'Stand side-on to a cable machine with the handle set high.',
     'Pull the handle down and across your body to the opposite hip, rotating through your trunk, then return slowly.',
     'Pivot your back foot as you turn.', 10, '10'),
    (11, 11, 0, 'Bird Dog', 'Bird Dog',
     'Kneel on all fours with your hands under your shoulders and your knees under your hips.',
     'Reach one arm forward and the opposite leg back, hold for a breath, then return. Alternate sides.',
     'Keep your hips level.', 11, '11');

INSERT INTO Exercise_has_Environment (Exercise_id, Environment_id, Category_id) VALUES
    (1, 1, 17), (1, 2, 17), (1, 3, 17),
    (2, 1, 17), (2, 2, 17), (2, 3, 17),
    (3, 1, 17), (3, 2, 17),
    (4, 1, 17),
    (5, 1, 17), (5, 2, 17), (5, 3, 17),
    (6, 1, 17), (6, 2, 17),
    (7, 1, 17), (7, 2, 17), (7, 3, 17),
    (8, 1, 17),
    (9, 1, 17), (9, 2, 17), (9, 3, 17),
    (10, 1, 17),
    (11, 1, 17), (11, 2, 17);

INSERT INTO Exercise_has_Equipment (Exercise_id, Equipment_id, Category_id) VALUES
    (1, 1, 14), (2, 1, 14), (3, 2, 14), (4, 3, 14), (5, 1, 14), (6, 1, 14),
    (7, 1, 14), (8, 4, 15), (9, 1, 14), (10, 5, 18), (11, 1, 14);

INSERT INTO Exercise_has_PrimaryMuscles (Exercise_id, Muscles_id, Category_id) VALUES
    (1, 1, 21), (1, 2, 21),
    (2, 4, 23),
    (3, 5, 23),
    (4, 1, 21), (4, 2, 21),
    (5, 1, 21),
    (6, 9, 22),
    (7, 10, 20),
    (8, 2, 21),
    (9, 3, 21),
    (10, 9, 22),
    (11, 9, 22);

INSERT INTO Exercise_has_SupportingMuscles (Exercise_id, Muscles_id, Category_id) VALUES
    (1, 3, 21),
    (2, 8, 24), (2, 6, 23),
    (3, 7, 24),
    (4, 3, 21),
    (5, 2, 21),
    (6, 6, 23),
    (7, 6, 23),
    (8, 3, 21), (8, 5, 23),
    (10, 6, 23),
    (11, 2, 21);

INSERT INTO Exercise_has_Keywords (Exercise_id, Keywords_id, Category_id) VALUES
    (1, 60, 10), (1, 65, 11), (1, 100, 12), (1, 200, 27), (1, 291, 29), (1, 294, 29),
    (2, 60, 10), (2, 65, 11), (2, 102, 12), (2, 291, 29), (2, 294, 29),
    (3, 61, 10), (3, 65, 11), (3, 103, 12),
    (4, 60, 10), (4, 65, 11), (4, 100, 12), (4, 200, 27),
    (5, 60, 10), (5, 65, 11), (5, 101, 12), (5, 172, 1),
    (6, 63, 10), (6, 65, 11), (6, 104, 12),
    (7, 185, 11), (7, 291, 29), (7, 294, 29),
    (8, 61, 10), (8, 65, 11), (8, 105, 12),
    (9, 63, 10), (9, 186, 11), (9, 201, 27),
    (10, 159, 10), (10, 65, 11),
    (11, 160, 10), (11, 65, 11), (11, 172, 1), (11, 202, 27), (11, 292, 29);

-- ===== Seed: workout library tags (TPWorkoutTag.TagCategory) =====

INSERT INTO LibraryTagCategory (idLibraryTagCategory, name, description) VALUES
    (3, 'Facility', 'Where you train and the equipment you have at hand.'),
    (5, 'Fitness Level', 'Pick the level that matches your training experience.'),
    (7, 'Workout Time', 'About how long the workout takes, in minutes.'),
    (8, 'Miscellaneous', ''),
    (9, 'Workout Type', 'The main goal of the workout.');

INSERT INTO LibraryTag (idLibraryTag, idLibraryTagCategory, name, description, ownerId, orderNumber) VALUES
    (15, 3, 'Bodyweight', 'No equipment needed.', -1, 1),
    (16, 3, 'Gym', 'A full gym with free weights and machines.', -1, 2),
    (17, 3, 'Home', 'A small space at home.', -1, 3),
    (18, 3, 'Outdoors', 'A park, track or yard.', -1, 4),
    (28, 5, 'Beginner', 'New to training or coming back after a break.', -1, 1),
    (29, 5, 'Intermediate', 'Training regularly for a few months.', -1, 2),
    (30, 5, 'Advanced', 'Training regularly for a year or more.', -1, 3),
    (40, 7, '15', '', -1, 1),
    (41, 7, '30', '', -1, 2),
    (42, 7, '45', '', -1, 3),
    (48, 8, 'Free', 'Workouts open to everyone.', -1, 1),
    (50, 9, 'Strength', 'Build strength with resistance exercises.', -1, 1),
    (51, 9, 'Cardio', 'Raise your heart rate and endurance.', -1, 2),
    (52, 9, 'Mobility', 'Move better with stretching and control work.', -1, 3);

COMMIT;
